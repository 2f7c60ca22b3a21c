package ecommerce.plobalapps.shopify.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.Variant;

@RunWith(RobolectricTestRunner.class)
public class RequestHandlerTest {

    private ProductModel product(String id, float price, float discount, String created) {
        Variant variant = new Variant();
        variant.setPrice(price);
        variant.setTotal_discount(discount);
        ProductModel product = new ProductModel();
        product.setProduct_id(id);
        product.setCreated_at(created);
        product.setVariantList(new ArrayList<>(Arrays.asList(variant)));
        return product;
    }

    private String ids(ArrayList<ProductModel> products) {
        StringBuilder ids = new StringBuilder();
        for (ProductModel product : products) {
            ids.append(product.getProduct_id());
        }
        return ids.toString();
    }

    @Test
    public void sortsOnPriceDiscountAndNewestFirst() {
        ArrayList<ProductModel> products = new ArrayList<>(Arrays.asList(
                product("a", 20, 0, "2024-03-01T10:00:00+00:00"),
                product("b", 5, 50, "2024-01-01T10:00:00+00:00"),
                product("c", 12, 10, "2024-05-01T10:00:00+00:00")));
        RequestHandler handler = new RequestHandler(RuntimeEnvironment.getApplication());
        assertEquals("acb", ids(handler.sortOnPrice(products, true)));
        assertEquals("bca", ids(handler.sortOnPrice(products, false)));
        assertEquals("bca", ids(handler.sortOnDiscount(products)));
        assertEquals("cab", ids(handler.sortOnCreatedDate(products)));
    }
}
