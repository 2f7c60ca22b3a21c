// Stand-in for the support library's android.support.v7.widget.GridLayoutManager (25.3.1):
// a vertical grid with spanCount items per row (RecyclerView does the layout).
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    private final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        // Span counts below 1 act as 1 here, whereas the support class throws
        // IllegalArgumentException.
        this.spanCount = spanCount;
    }

    @Override
    int spanCount() {
        return spanCount;
    }
}
