/*
 * A serializable bean for one home-screen section. It holds products or banners alongside its
 * type, name, position and limit, plus two flags. Serializing it writes the nested product, banner
 * and category objects too.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;
import java.util.ArrayList;

/** One section of the home screen: its type, layout, banners or products. */
public class LayoutModel implements Serializable {
    private String id;
    /**
     * Stored as given, with no range check, so zero or negative values pass through.
     */
    private int limit;
    private ArrayList<ProductModel> productModel;
    private String layout_id;
    private ArrayList<BannerModel> list;
    /**
     * Typed as Object, so serializing the section throws NotSerializableException if the value put
     * here is not itself serializable.
     */
    private Object generic_object;
    private String name;
    private int position;
    private String type;
    /**
     * Only a getter is defined, so nothing in this class assigns it.
     */
    private CategoryModel categoryModel;
    /**
     * Starts false and changes only through setIs_request_sent; this class never sets it itself.
     */
    private boolean is_request_sent;
    private boolean is_item_decorated;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public ArrayList<ProductModel> getProductModel() {
        return productModel;
    }

    public void setProductModel(ArrayList<ProductModel> productModel) {
        this.productModel = productModel;
    }

    public String getLayout_id() {
        return layout_id;
    }

    public void setLayout_id(String layout_id) {
        this.layout_id = layout_id;
    }

    public ArrayList<BannerModel> getList() {
        return list;
    }

    public void setList(ArrayList<BannerModel> list) {
        this.list = list;
    }

    public Object getGeneric_object() {
        return generic_object;
    }

    public void setGeneric_object(Object generic_object) {
        this.generic_object = generic_object;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public CategoryModel getCategoryModel() {
        return categoryModel;
    }

    public boolean isIs_request_sent() {
        return is_request_sent;
    }

    public void setIs_request_sent(boolean is_request_sent) {
        this.is_request_sent = is_request_sent;
    }

    public void setIs_item_decorated(boolean is_item_decorated) {
        this.is_item_decorated = is_item_decorated;
    }
}
