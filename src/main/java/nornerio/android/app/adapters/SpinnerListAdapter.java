package nornerio.android.app.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/** The text items of a spinner, such as the card expiry month and year. */
public class SpinnerListAdapter extends ArrayAdapter<String> {

    /**
     * resource is the layout of each item. The items are shown in the given order.
     */
    public SpinnerListAdapter(Context context, int resource, List<String> items) {
        super(context, resource, items);
    }
}
