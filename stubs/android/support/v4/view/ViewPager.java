// Stand-in for the support library's android.support.v4.view.ViewPager (25.3.1): shows its
// adapter's pages side by side, keeps the current page and its neighbours instantiated, and
// follows horizontal swipes and flings to the next or previous page.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Iterator;

public class ViewPager extends ViewGroup {

    /** Told when another page becomes the current one. */
    public interface OnPageChangeListener {
        /**
         * The library's listener also has onPageScrolled and onPageScrollStateChanged; this one
         * has only onPageSelected.
         */
        void onPageSelected(int position);
    }

    private static class Page {
        final int position;
        final Object object;

        Page(int position, Object object) {
            this.position = position;
            this.object = object;
        }
    }

    private PagerAdapter adapter;
    private int current;
    private final ArrayList<Page> pages = new ArrayList<>();
    private final ArrayList<OnPageChangeListener> listeners = new ArrayList<>();
    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private float lastX;
    private boolean dragging;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledPagingTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    /**
     * Unlike the library, no data set observer is registered on the adapter, so a later change in
     * its count is not noticed until the next populate.
     */
    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null)
            for (Page page : pages)
                this.adapter.destroyItem(this, page.position, page.object);
        pages.clear();
        this.adapter = adapter;
        current = 0;
        scroller.abortAnimation();
        scrollTo(0, 0);
        populate();
        requestLayout();
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return current;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    private int pageCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    /** Instantiates the current page and its neighbours and destroys the pages further away. */
    private void populate() {
        if (adapter == null)
            return;
        int count = adapter.getCount();
        for (Iterator<Page> it = pages.iterator(); it.hasNext(); ) {
            Page page = it.next();
            if (Math.abs(page.position - current) > 1 || page.position >= count) {
                it.remove();
                adapter.destroyItem(this, page.position, page.object);
            }
        }
        for (int position = Math.max(0, current - 1); position <= Math.min(count - 1, current + 1); position++) {
            boolean present = false;
            for (Page page : pages)
                present |= page.position == position;
            if (!present)
                pages.add(new Page(position, adapter.instantiateItem(this, position)));
        }
    }

    /**
     * Private here, where the library has public setCurrentItem methods; the scroll always lasts
     * 250 ms, where the library varies the duration.
     */
    private void setCurrent(int item) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        item = Math.max(0, Math.min(item, pageCount() - 1));
        boolean changed = item != current;
        current = item;
        populate();
        scroller.startScroll(getScrollX(), 0, item * width - getScrollX(), 0, 250);
        postInvalidateOnAnimation();
        if (changed)
            for (OnPageChangeListener listener : new ArrayList<>(listeners))
                listener.onPageSelected(item);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(childWidth, childHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            for (Page page : pages) {
                if (adapter.isViewFromObject(child, page.object)) {
                    int left = getPaddingLeft() + page.position * width;
                    child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
                }
            }
        }
        if (scroller.isFinished() && !dragging)
            scrollTo(current * width, 0);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - downX);
                // Takes the drag without checking whether a child can scroll horizontally, which
                // the library checks first.
                if (pageCount() > 1 && dx > touchSlop && dx > Math.abs(event.getY() - downY)) {
                    dragging = true;
                    lastX = event.getX();
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pageCount() == 0)
            return false;
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                scroller.abortAnimation();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    int x = getScrollX() + (int) (lastX - event.getX());
                    scrollTo(Math.max(0, Math.min(x, (pageCount() - 1) * width)), 0);
                    lastX = event.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                int target = Math.round(getScrollX() / (float) Math.max(1, width));
                // A fling is any release above the minimum fling velocity; the library also
                // requires a minimum drag distance.
                if (dragging && event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(velocity) > minFlingVelocity)
                    target = velocity < 0 ? current + 1 : current - 1;
                velocityTracker.recycle();
                velocityTracker = null;
                dragging = false;
                setCurrent(target);
                return true;
        }
        return true;
    }
}
