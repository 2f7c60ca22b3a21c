// Stand-in for the design library's android.support.design.widget.CoordinatorLayout (25.3.1): a
// FrameLayout that hands the nested scrolls and flings of its descendants to its children's
// behaviours. A child's behaviour is the class its app:layout_behavior attribute names, or the
// view's default one (AppBarLayout.Behavior for an AppBarLayout).
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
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

        public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed) {
        }

        public void onNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        }

        public boolean onNestedFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY, boolean consumed) {
            return false;
        }
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        Behavior behavior;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++)
                if ("layout_behavior".equals(attrs.getAttributeName(i)))
                    behavior = newBehavior(context, attrs, attrs.getAttributeValue(i));
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        private static Behavior newBehavior(Context context, AttributeSet attrs, String name) {
            if (name.startsWith("."))
                name = context.getPackageName() + name;
            try {
                return (Behavior) Class.forName(name, true, context.getClassLoader())
                        .getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not inflate Behavior subclass " + name, e);
            }
        }
    }

    private Behavior behaviorOf(View child) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        if (lp.behavior == null && child instanceof AppBarLayout)
            lp.behavior = new AppBarLayout.Behavior();
        return lp.behavior;
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
        if ((axes & SCROLL_AXIS_VERTICAL) == 0)
            return false;
        for (int i = 0; i < getChildCount(); i++)
            if (behaviorOf(getChildAt(i)) != null)
                return true;
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        int[] childConsumed = new int[2];
        consumed[0] = consumed[1] = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Behavior behavior = behaviorOf(child);
            if (behavior == null)
                continue;
            childConsumed[0] = childConsumed[1] = 0;
            behavior.onNestedPreScroll(this, child, target, dx, dy, childConsumed);
            consumed[0] = dx > 0 ? Math.max(consumed[0], childConsumed[0]) : Math.min(consumed[0], childConsumed[0]);
            consumed[1] = dy > 0 ? Math.max(consumed[1], childConsumed[1]) : Math.min(consumed[1], childConsumed[1]);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        for (int i = 0; i < getChildCount(); i++) {
            Behavior behavior = behaviorOf(getChildAt(i));
            if (behavior != null)
                behavior.onNestedScroll(this, getChildAt(i), target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        boolean handled = false;
        for (int i = 0; i < getChildCount(); i++) {
            Behavior behavior = behaviorOf(getChildAt(i));
            if (behavior != null)
                handled |= behavior.onNestedFling(this, getChildAt(i), target, velocityX, velocityY, consumed);
        }
        return handled;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }
}
