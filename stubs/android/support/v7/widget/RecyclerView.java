// Stand-in for the support library's android.support.v7.widget.RecyclerView (25.3.1) with its
// Adapter, ViewHolder, LayoutManager and ItemAnimator. Items are created and bound in order as the
// visible area reaches them, laid out in one column or a grid of the layout manager's span count,
// and only the items in view are attached as children. It scrolls vertically by touch and fling
// and takes part in nested scrolling. Views are kept per position rather than recycled across
// positions.
package android.support.v7.widget;

import android.content.Context;
import android.support.v4.view.ScrollingView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * Scrolls by changing its own scrollY, so getScrollY reports the offset and an outside scrollTo
 * moves the content; the real RecyclerView keeps scrollY at 0 and only logs a warning on scrollTo.
 */
public class RecyclerView extends ViewGroup implements ScrollingView {

    private Adapter adapter;
    private LayoutManager layoutManager;
    /** Holders by adapter position, created in order from position 0. */
    private final ArrayList<ViewHolder> holders = new ArrayList<>();
    private final ArrayList<Integer> rowTops = new ArrayList<>();
    private boolean dataChanged;
    private int contentHeight;

    private final OverScroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    private final int[] scrollConsumed = new int[2];
    private float downY;
    private float lastY;
    private boolean dragging;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        setNestedScrollingEnabled(true);
        setWillNotDraw(true);
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        requestLayout();
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null && this.adapter.recyclerView == this)
            this.adapter.recyclerView = null;
        removeAllViews();
        holders.clear();
        scrollTo(0, 0);
        this.adapter = adapter;
        if (adapter != null)
            adapter.recyclerView = this;
        requestLayout();
    }

    /** Only a hint for the real layout code; every layout here measures the items anyway. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /** Changes show at once; no item animations are played. */
    public void setItemAnimator(ItemAnimator animator) {
    }

    /** The adapter position of a child item view, or -1. */
    public int getChildAdapterPosition(View child) {
        // A view that belongs to another parent gives -1 here, where the real RecyclerView throws
        // IllegalArgumentException for a view that is not its direct child.
        for (ViewHolder holder : holders)
            if (child != null && holder.itemView == child)
                return holder.position;
        return -1;
    }

    void onAdapterChanged(int position) {
        if (position < 0)
            dataChanged = true;
        else if (position < holders.size())
            holders.get(position).needsBind = true;
        requestLayout();
        invalidate();
    }

    private int spanCount() {
        return layoutManager == null ? 1 : Math.max(1, layoutManager.spanCount());
    }

    /** Takes in a data set change: holders whose view type still fits are bound again. */
    private void applyDataChange() {
        dataChanged = false;
        int count = adapter.getItemCount();
        int keep = 0;
        while (keep < holders.size() && keep < count && holders.get(keep).recyclable
                && holders.get(keep).viewType == adapter.getItemViewType(keep))
            holders.get(keep++).needsBind = true;
        for (ViewHolder holder : holders.subList(keep, holders.size()))
            if (holder.itemView.getParent() == this)
                removeViewInLayout(holder.itemView);
        holders.subList(keep, holders.size()).clear();
    }

    /**
     * Creates, binds and measures items in order until the rows reach {@code bottom} or the
     * adapter has no more, and works out the row tops. Returns true when every item is in.
     */
    private boolean fill(int width, int bottom) {
        rowTops.clear();
        if (adapter == null || layoutManager == null) {
            contentHeight = getPaddingTop() + getPaddingBottom();
            return true;
        }
        if (dataChanged)
            applyDataChange();
        int count = adapter.getItemCount();
        int span = spanCount();
        int cellWidth = Math.max(0, (width - getPaddingLeft() - getPaddingRight()) / span);
        int widthSpec = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int top = getPaddingTop();
        int position = 0;
        while (position < count && top < bottom) {
            rowTops.add(top);
            int rowHeight = 0;
            for (int column = 0; column < span && position < count; column++, position++) {
                ViewHolder holder = holderAt(position);
                View view = holder.itemView;
                MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
                view.measure(getChildMeasureSpec(widthSpec, lp.leftMargin + lp.rightMargin, lp.width),
                        getChildMeasureSpec(heightSpec, lp.topMargin + lp.bottomMargin, lp.height));
                rowHeight = Math.max(rowHeight, view.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            }
            top += rowHeight;
        }
        rowTops.add(top);
        contentHeight = top + getPaddingBottom();
        return position >= count;
    }

    private ViewHolder holderAt(int position) {
        if (position == holders.size()) {
            int viewType = adapter.getItemViewType(position);
            ViewHolder holder = adapter.onCreateViewHolder(this, viewType);
            holder.viewType = viewType;
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            if (!(lp instanceof MarginLayoutParams))
                holder.itemView.setLayoutParams(lp == null ? generateDefaultLayoutParams() : generateLayoutParams(lp));
            holders.add(holder);
        }
        ViewHolder holder = holders.get(position);
        if (holder.needsBind || holder.position != position) {
            holder.needsBind = false;
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
        }
        return holder;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        boolean all = fill(width, heightMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : getScrollY() + heightSize);
        int height = heightMode == MeasureSpec.EXACTLY ? heightSize
                : heightMode == MeasureSpec.AT_MOST ? (all ? Math.min(contentHeight, heightSize) : heightSize)
                : contentHeight;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getScrollY() > maxScroll())
            scrollTo(0, maxScroll());
        attachVisible();
    }

    /** Lays out the items of the rows in view as children, in position order, and drops the rest. */
    private void attachVisible() {
        int span = spanCount();
        int cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / span;
        int viewTop = getScrollY();
        int viewBottom = viewTop + getHeight();
        int index = 0;
        for (int position = 0; position < holders.size(); position++) {
            View view = holders.get(position).itemView;
            int row = position / span;
            // An empty row in view stays attached too, so that it can grow again.
            boolean visible = row + 1 < rowTops.size() && rowTops.get(row) < viewBottom && rowTops.get(row + 1) >= viewTop;
            if (visible) {
                if (view.getParent() != this)
                    addViewInLayout(view, index, view.getLayoutParams(), true);
                index++;
                MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
                int left = getPaddingLeft() + (position % span) * cellWidth + lp.leftMargin;
                int top = rowTops.get(row) + lp.topMargin;
                view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
            } else if (view.getParent() == this) {
                removeViewInLayout(view);
            }
        }
    }

    private int maxScroll() {
        return Math.max(0, contentHeight - getHeight());
    }

    /** Scrolls by dy, creating the items that come into view; returns the distance scrolled. */
    private int scrollContent(int dy) {
        int from = getScrollY();
        if (dy > 0)
            fill(getWidth(), from + dy + getHeight());
        int to = Math.max(0, Math.min(from + dy, maxScroll()));
        if (to != from) {
            scrollTo(0, to);
            attachVisible();
            invalidate();
        }
        return to - from;
    }

    private boolean canScroll() {
        return adapter != null && (contentHeight > getHeight() || holders.size() < adapter.getItemCount());
    }

    @Override
    protected int computeVerticalScrollRange() {
        // Returns the height of the rows created so far, which grows while scrolling; the real
        // RecyclerView asks the layout manager, whose estimate spans all items.
        return contentHeight;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                dragging = !scroller.isFinished();
                scroller.abortAnimation();
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && canScroll() && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                    lastY = event.getY();
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                stopNestedScroll();
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                scroller.abortAnimation();
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                return true;
            case MotionEvent.ACTION_MOVE:
                int dy = (int) (lastY - event.getY());
                if (!dragging && canScroll() && Math.abs(event.getY() - downY) > touchSlop)
                    dragging = true;
                if (dragging && dy != 0) {
                    lastY = event.getY();
                    if (dispatchNestedPreScroll(0, dy, scrollConsumed, null))
                        dy -= scrollConsumed[1];
                    int scrolled = scrollContent(dy);
                    dispatchNestedScroll(0, scrolled, 0, dy - scrolled, null);
                }
                return true;
            case MotionEvent.ACTION_UP:
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocityY = -velocityTracker.getYVelocity();
                if (dragging && Math.abs(velocityY) > minFlingVelocity && !dispatchNestedPreFling(0, velocityY)) {
                    boolean canScroll = canScroll();
                    dispatchNestedFling(0, velocityY, canScroll);
                    if (canScroll) {
                        scroller.fling(0, getScrollY(), 0, (int) velocityY, 0, 0, 0, Integer.MAX_VALUE / 2);
                        postInvalidateOnAnimation();
                    }
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                stopNestedScroll();
                return true;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int dy = scroller.getCurrY() - getScrollY();
            if (scrollContent(dy) != dy)
                scroller.abortAnimation();
            else
                postInvalidateOnAnimation();
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Gives a plain MarginLayoutParams even with no layout manager set; the real RecyclerView
        // gives its own RecyclerView.LayoutParams and throws IllegalStateException when no layout
        // manager is set.
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams lp) {
        return lp instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) lp) : new MarginLayoutParams(lp);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams lp) {
        // Accepts any MarginLayoutParams; the real check asks for RecyclerView.LayoutParams and
        // also lets the layout manager decide.
        return lp instanceof MarginLayoutParams;
    }

    public static abstract class Adapter<VH extends ViewHolder> {
        /**
         * One field holds the attached view, so setting this adapter on a second RecyclerView
         * stops notifications to the first; the real adapter notifies every RecyclerView
         * registered as an observer.
         */
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null)
                recyclerView.onAdapterChanged(-1);
        }

        public final void notifyItemChanged(int position) {
            if (recyclerView != null)
                recyclerView.onAdapterChanged(position);
        }
    }

    public static abstract class ViewHolder {
        public final View itemView;
        int viewType;
        int position = -1;
        boolean recyclable = true;
        boolean needsBind = true;

        public ViewHolder(View itemView) {
            if (itemView == null)
                throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        public final int getItemViewType() {
            return viewType;
        }

        /** A holder that is not recyclable is not bound again after a data set change; a new one is made. */
        public final void setIsRecyclable(boolean recyclable) {
            // The last call wins here; the real method counts calls, so each
            // setIsRecyclable(false) must be matched by a setIsRecyclable(true) before the holder
            // is recyclable again.
            this.recyclable = recyclable;
        }
    }

    /** Decides the columns: one for a list, the span count for a grid. */
    public static abstract class LayoutManager {
        int spanCount() {
            return 1;
        }
    }

    public static abstract class ItemAnimator {
    }
}
