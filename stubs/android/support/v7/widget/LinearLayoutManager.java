// Stand-in for the support library's android.support.v7.widget.LinearLayoutManager (25.3.1):
// a vertical list, one item per row (RecyclerView does the layout).
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }
}
