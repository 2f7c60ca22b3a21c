package plobalapps.android.baselib.customView;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/** A centred message in the error colour for a screen whose load failed. */
public class ErrorView extends TextView {
    public ErrorView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        // A fixed red, not the theme colour.
        setTextColor(android.graphics.Color.RED);
    }
}
