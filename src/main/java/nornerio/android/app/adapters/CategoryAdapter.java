/*
 * Turns a tree of CategoryModel objects into the flat row list a RecyclerView needs, and rebuilds
 * that list whenever a parent row is toggled. The constructor and each toggle walk the root list
 * depth-first through addRows. That walk fills rows and levels in step and descends only into
 * categories held in opened. onBindViewHolder reads both lists at the same position to set the
 * name and indent, and sends taps to onCategoryClick. onCategoryClick either toggles and rebuilds,
 * or starts another screen chosen by the category's type string.
 */
package nornerio.android.app.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import nornerio.android.app.R;
import nornerio.android.app.activities.ProductActivity;
import nornerio.android.app.activities.ProductDetailsActivity;
import nornerio.android.app.helpers.AppDetails;
import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.utils.AppConfig;

/**
 * The flat list of the store's mobile categories, one row with its name each. A tap on a category
 * that has sub-categories shows or hides them below it, indented by level; a tap on any other
 * opens it by its type, as the expandable list's clicks do.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryHolder> {
    private final Activity activity;
    /**
     * The root list, kept by reference; every rebuild starts from it.
     */
    private final ArrayList<CategoryModel> categories;
    /**
     * rows and levels are parallel: entry i of levels is the nesting depth of row i, 0 for a root.
     */
    private final ArrayList<CategoryModel> rows = new ArrayList<>();
    private final ArrayList<Integer> levels = new ArrayList<>();
    /**
     * Categories now expanded. contains and remove compare by identity, as CategoryModel defines
     * no equals, so a toggle only matches the very object that was opened.
     */
    private final ArrayList<CategoryModel> opened = new ArrayList<>();

    public CategoryAdapter(Activity activity, ArrayList<CategoryModel> categories) {
        this.activity = activity;
        this.categories = categories;
        addRows(categories, 0);
    }

    /**
     * Appends list in pre-order: each category, then, if it is open, its sub-categories one level
     * deeper. Only categories with a non-empty sub-category list are ever put in opened, so the
     * recursion never gets a null list. A child left open stays open while its parent is closed,
     * and it shows up expanded when the parent opens again.
     */
    private void addRows(ArrayList<CategoryModel> list, int level) {
        for (CategoryModel category : list) {
            rows.add(category);
            levels.add(level);
            if (opened.contains(category)) {
                addRows(category.getSubCategories(), level + 1);
            }
        }
    }

    @Override
    public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CategoryHolder(LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(CategoryHolder holder, int position) {
        final CategoryModel category = rows.get(position);
        holder.name.setText(category.getCategory_name());
        // Indents by the holder's original left padding times depth plus one. With a left padding
        // of 16 px, a root row gets 16 and a level-2 row gets 48. Top, right and bottom padding
        // are kept.
        holder.name.setPadding(holder.padding * (levels.get(position) + 1), holder.name.getPaddingTop(), holder.name.getPaddingRight(), holder.name.getPaddingBottom());
        // A new listener is set on each bind, so a tap goes to the category this recycled row now
        // shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCategoryClick(category);
            }
        });
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    private void onCategoryClick(CategoryModel category) {
        // A category with sub-categories never opens a screen; a tap only expands or collapses it.
        if (category.getSubCategories() != null && category.getSubCategories().size() > 0) {
            // remove returns true when the category was open, which closes it; otherwise it is
            // added, which opens it.
            if (!opened.remove(category)) {
                opened.add(category);
            }
            // The flat lists are rebuilt from the roots rather than patched, because every
            // position after the toggled row shifts, and the whole list is redrawn.
            rows.clear();
            levels.clear();
            addRows(categories, 0);
            notifyDataSetChanged();
        } else if (category.getCategoryType().equalsIgnoreCase(activity.getString(R.string.category))) {
            Intent intent = new Intent(activity, ProductActivity.class);
            intent.putExtra("ID", category.getCategory_id());
            intent.putExtra(activity.getString(R.string.title), category.getCategory_name());
            // Tags are blanked on the list's own model before it goes into the intent, so the
            // product screen receives the category with empty tags.
            category.setTags("");
            intent.putExtra(activity.getString(R.string.categorymodel), category);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
        } else if (category.getCategoryType().equalsIgnoreCase(activity.getString(R.string.product))) {
            Intent intent = new Intent(activity, ProductDetailsActivity.class);
            intent.putExtra("TAG", AppDetails.getInstance(activity).buildDetails(category));
            // The details screen gets a ProductModel built from the category's id and name under
            // TAG, with ID set to 0.
            intent.putExtra("ID", 0);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
        } else if (category.getCategoryType().equalsIgnoreCase(activity.getString(R.string.webview))
                && !TextUtils.isEmpty(category.getTags()) && !category.getTags().equalsIgnoreCase("null")) {
            // Opens the tags value as a web address in a Custom Tab tinted with the theme colour;
            // a tag that is empty or the text null skips this branch.
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(AppConfig.load(activity).getThemeColor());
            builder.setShowTitle(true);
            builder.setCloseButtonIcon(BitmapFactory.decodeResource(activity.getResources(), R.drawable.back_arrow));
            builder.addDefaultShareMenuItem();
            builder.build().launchUrl(activity, Uri.parse(category.getTags()));
            activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
        }
    }

    static class CategoryHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final int padding;

        CategoryHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(android.R.id.text1);
            // Read once from the freshly inflated layout, before any bind changes it, so indenting
            // a recycled row again does not compound.
            padding = name.getPaddingLeft();
        }
    }
}
