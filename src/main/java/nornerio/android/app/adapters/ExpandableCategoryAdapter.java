/*
 * Serves an ExpandableListView straight from the category tree without copying it. Groups are the
 * root categories by index, and children are each root's sub-categories by index. Both row kinds
 * are built by row, which inflates a standard platform layout only when no recycled view is given,
 * then writes the name into its text1 view.
 */
package nornerio.android.app.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import plobalapps.android.baselib.model.CategoryModel;

/** The store's menu and collections: a group row per category, a child row per sub-category. */
public class ExpandableCategoryAdapter extends BaseExpandableListAdapter {
    private final Activity activity;
    private final ArrayList<CategoryModel> categories;

    public ExpandableCategoryAdapter(Activity activity, ArrayList<CategoryModel> categories) {
        this.activity = activity;
        this.categories = categories;
    }

    @Override
    public int getGroupCount() {
        return categories.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList<CategoryModel> subCategories = categories.get(groupPosition).getSubCategories();
        // A null sub-category list counts as no children, so such a group expands to nothing.
        return subCategories == null ? 0 : subCategories.size();
    }

    @Override
    public CategoryModel getGroup(int groupPosition) {
        return categories.get(groupPosition);
    }

    @Override
    public CategoryModel getChild(int groupPosition, int childPosition) {
        // Reads the list without a null check; the list view only asks for children below the
        // count reported above.
        return categories.get(groupPosition).getSubCategories().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, and child ids repeat across groups; with hasStableIds false,
        // the list does not use them to keep state across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return row(getGroup(groupPosition), android.R.layout.simple_expandable_list_item_1, convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return row(getChild(groupPosition, childPosition), android.R.layout.simple_list_item_1, convertView, parent);
    }

    private View row(CategoryModel category, int layout, View convertView, ViewGroup parent) {
        // The list recycles group rows and child rows separately, so a reused view already has the
        // layout this row kind needs.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(layout, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(category.getCategory_name());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets taps on child rows reach the list's child click listener.
        return true;
    }
}
