/*
 * A serializable bean for one banner, carrying an image and a nested category that serialize with
 * it, since ImageInfo and CategoryModel are themselves Serializable. AppDetails copies its id,
 * name and image into a ProductModel for the product screen. The serialVersionUID is derived from
 * the class shape, so changing the fields breaks earlier serialized copies.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;

/** A banner of the home or categories screen and what it opens. */
public class BannerModel implements Serializable {
    private String type_of_banner;
    private String banner_id;
    private String banner_name;
    private String banner_url;
    private ImageInfo imageInfo;
    /**
     * Held by reference; serializing a banner writes this category and its whole sub-category tree
     * too.
     */
    private CategoryModel categoryModel;
    private String parent_id;
    private String description;
    /**
     * This and the fields around it have setters but no getters in this class, so they are written
     * but never read back through it.
     */
    private boolean isAvailable;
    private int position;
    private String published_at;
    private String updated_at;
    private String view_type;
    /**
     * web_url and banner_url are separate fields with their own getters and setters; nothing here
     * keeps them in step.
     */
    private String web_url;

    public String getType_of_banner() {
        return type_of_banner;
    }

    public void setType_of_banner(String type_of_banner) {
        this.type_of_banner = type_of_banner;
    }

    public String getBanner_id() {
        return banner_id;
    }

    public void setBanner_id(String banner_id) {
        this.banner_id = banner_id;
    }

    public String getBanner_name() {
        return banner_name;
    }

    public void setBanner_name(String banner_name) {
        this.banner_name = banner_name;
    }

    public String getBanner_url() {
        return banner_url;
    }

    public void setBanner_url(String banner_url) {
        this.banner_url = banner_url;
    }

    public ImageInfo getImageInfo() {
        return imageInfo;
    }

    public void setImageInfo(ImageInfo imageInfo) {
        this.imageInfo = imageInfo;
    }

    public CategoryModel getCategoryModel() {
        return categoryModel;
    }

    public void setCategoryModel(CategoryModel categoryModel) {
        this.categoryModel = categoryModel;
    }

    public void setParent_id(String parent_id) {
        this.parent_id = parent_id;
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

    public String getView_type() {
        return view_type;
    }

    public void setView_type(String view_type) {
        this.view_type = view_type;
    }

    public String getWeb_url() {
        return web_url;
    }

    public void setWeb_url(String web_url) {
        this.web_url = web_url;
    }
}
