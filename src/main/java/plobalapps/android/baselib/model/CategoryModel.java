/*
 * A serializable node of the category tree. Each node holds its own sub-category list, so one root
 * carries the whole tree through serialization, as when the category list puts a category into an
 * intent. No equals or hashCode is defined, so identity is by object, which the category list's
 * open set relies on.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;
import java.util.ArrayList;

/** A category or collection of the menu, with its sub-categories. */
public class CategoryModel implements Serializable {
    private String category_id;
    private String category_name;
    private String parent_id;
    private String handle;
    /**
     * For a web-view category, the category list opens this value as an address, and skips it when
     * it is empty or the text null.
     */
    private String tags;
    private String sortOrder;
    /**
     * Compared case-insensitively with string resources by the category list to pick the category,
     * product or web-view action.
     */
    private String categoryType;
    /**
     * May be null; both category adapters treat null and empty alike as a leaf.
     */
    private ArrayList<CategoryModel> subCategories;
    private ImageInfo imageInfo;
    private String description;
    private boolean isAvailable;
    private int position;
    private String published_at;
    private String updated_at;

    public String getCategory_id() {
        return category_id;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public String getParent_id() {
        return parent_id;
    }

    public void setParent_id(String parent_id) {
        this.parent_id = parent_id;
    }

    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(String categoryType) {
        this.categoryType = categoryType;
    }

    public ArrayList<CategoryModel> getSubCategories() {
        return subCategories;
    }

    public void setSubCategories(ArrayList<CategoryModel> subCategories) {
        this.subCategories = subCategories;
    }

    public void setImageInfo(ImageInfo imageInfo) {
        this.imageInfo = imageInfo;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIsAvailable(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setPublished_at(String published_at) {
        this.published_at = published_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }
}
