/*
 * A serializable image record; only src can be read back, while imageId and created_at are stored
 * through setters alone.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;

/** An image of a product, variant, collection or banner. */
public class ImageInfo implements Serializable {
    private String src;
    private String imageId;
    private String created_at;

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }
}
