package plobalapps.android.baselib.model;

import java.io.Serializable;
import java.util.ArrayList;

/** One section of the home screen: its type, layout, banners or products. */
public class LayoutModel implements Serializable {
    private String id;
    private int limit;
    private ArrayList<ProductModel> productModel;
    private String layout_id;
    private ArrayList<BannerModel> list;
    private Object generic_object;
    private String name;
    private int position;
    private String type;
    private CategoryModel categoryModel;
    private boolean is_request_sent;
    private boolean is_item_decorated;

    public String getId() {
        return id;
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

    public ArrayList<BannerModel> getList() {
        return list;
    }

    public Object getGeneric_object() {
        return generic_object;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public String getType() {
        return type;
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
