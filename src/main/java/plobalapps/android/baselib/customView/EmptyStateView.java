package plobalapps.android.baselib.customView;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/** A centred message for a screen that has nothing to show. */
public class EmptyStateView extends TextView {
    public EmptyStateView(Context context) {
        super(context);
        // Centres the text both across and down.
        setGravity(Gravity.CENTER);
    }
}
