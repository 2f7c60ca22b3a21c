/*
 * Posts an order built from the cached cart and checkout data and answers a Messenger with a
 * Message whose what is always 4. submitOrder sets API credentials from Utility, takes the URL
 * that utility.getURL returns for 4, serializes the order through buildOrderJson and hands it to
 * HttpRequest with this object as its response handler. onSuccess reads the order id from the
 * response, records it through CartTotals.onOrderPlaced and sends REQUEST_STATUS true. onFailure
 * sends REQUEST_STATUS false and also shows a toast when the server returned a body.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import ecommerce.plobalapps.shopify.R;
import ecommerce.plobalapps.shopify.checkout.CartTotals;
import ecommerce.plobalapps.shopify.checkout.CheckoutHelper;
import ecommerce.plobalapps.shopify.checkout.CustomerInfo;
import ecommerce.plobalapps.shopify.checkout.ShippingAddressInfo;
import ecommerce.plobalapps.shopify.common.Utility;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.CategoryCache;
import plobalapps.android.baselib.utils.ErrorReportTask;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.network.HttpRequest;
import plobalapps.android.baselib.network.ResponseHandler;
import plobalapps.android.baselib.model.ShoppingCartItem;

public class OrderHandler extends ResponseHandler {

    private Messenger messenger = null;
    private Context context = null;
    private Utility utility;

    public OrderHandler(Messenger messenger, Context context) {

        this.messenger = messenger;
        this.context = context;
        utility = Utility.getInstance(this.context);
    }

    public void submitOrder() {
        // Passing this makes the overridden onSuccess and onFailure below receive the response.
        HttpRequest request = new HttpRequest(this);
        request.setCredentials(utility.getApp_api_key(), utility.getApp_token());
        String url = utility.getURL(4);
        String orderJson = buildOrderJson();
        // If any step in buildOrderJson throws, root never gets its order key and the posted body
        // is {}.
        request.post(context, url, orderJson);
    }

    /**
     * Keeps its own copy of the response text and reads order.id from it.
     */
    class OrderIdParser extends StringHolder {

        String json = null;

        OrderIdParser(String json) {

            super(json);
            this.json = json;
        }

        public String getOrderId() {
            return parseOrderId();
        }

        /**
         * Returns null when the text is not valid JSON, "" when order or its id is missing or
         * null, otherwise the id as text; for example {"order":{"id":450789}} gives "450789".
         */
        private String parseOrderId() {

            String orderId = null;

            try {

                JSONObject jOrder = new JSONObject(this.json);
                jOrder = jOrder.optJSONObject("order");

                // Set before reading order, so a missing order object, which makes the next line
                // throw, still returns "" rather than null.
                orderId = "";
                if (!jOrder.isNull("id")) {
                    orderId = jOrder.optString("id");
                }


            } catch (Exception exp) {

                exp.printStackTrace();

                new ErrorReportTask(context, exp,AppConfig.settings.getApp_id(), "",getClass().getSimpleName()).execute();
            }

            return orderId;
        }
    }


    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

        // The toast is shown only when a body came back, but the failure reply below is sent in
        // both cases.
        if (responseBody != null) {

            DebugLog.log("OrderHandler", new String(responseBody));
            Toast.makeText(context, context.getString(R.string.order_not_accepted_error), Toast.LENGTH_SHORT).show();
        }

        // The what is fixed at 4 here, while the login and register handlers take theirs from the
        // caller.
        Message msg = Message.obtain(null, 4);

        Bundle data = new Bundle();

        data.putBoolean("REQUEST_STATUS", false);

        msg.setData(data);

        try {

            messenger.send(msg);

        } catch (RemoteException remExp) {
            remExp.printStackTrace();

            new ErrorReportTask(context, remExp, AppConfig.settings.getApp_id(), "",getClass().getSimpleName()).execute();

        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

        // Any exception here, including a null responseBody, skips the reply, so the receiver gets
        // no message at all.
        try {

            String jsonResult = new String(responseBody);

            OrderIdParser orderParser = new OrderIdParser(jsonResult);

            String orderId = orderParser.getOrderId();

            CheckoutHelper checkoutHelper=new CheckoutHelper(context);
            CartTotals cartTotals=checkoutHelper.getCartTotals();
            // orderId may be null or "" when the response lacks a usable id.
            cartTotals.onOrderPlaced(orderId);

            Message msg = Message.obtain(null, 4);
            Bundle data = new Bundle();

            data.putBoolean("REQUEST_STATUS", true);
            msg.setData(data);
            messenger.send(msg);


        } catch (Exception exp) {

            exp.printStackTrace();

            new ErrorReportTask(context, exp, AppConfig.settings.getApp_id(), "",getClass().getSimpleName()).execute();
        }
    }

    /**
     * Builds {"order":{...}} with line items, customer, shipping address, totals and one
     * transaction, the same order wrapper that parseOrderId reads back.
     */
    private String buildOrderJson() {

        JSONObject root = new JSONObject();
        JSONObject jOrder = new JSONObject();

        JSONArray lineItems = new JSONArray();
        CheckoutHelper checkoutHelper=new CheckoutHelper(context);

        ArrayList<ShoppingCartItem> cartListDB = CategoryCache.getInstance(context).getCartItems();

        try {
            int noOfItems = cartListDB.size();
            for (int index = 0; index < noOfItems; index++) {
                JSONObject jItem = new JSONObject();

                ShoppingCartItem shoppingCartItem = cartListDB.get(index);

                // Products with variants send the selected variant's id and price, using the
                // item's variant index into that list; products without variants send the product
                // id as variant_id and a price of 0.
                if(shoppingCartItem.getProduct().getVariantList()!=null && shoppingCartItem.getProduct().getVariantList().size()>0){
                    jItem.put("variant_id",shoppingCartItem.getProduct().getVariantList().get(shoppingCartItem.getVariantIndex()).getVariants_Id());
                }else{
                    jItem.put("variant_id",shoppingCartItem.getProduct().getProduct_id());
                }

                jItem.put("quantity", shoppingCartItem.getQuantity());

                if(shoppingCartItem.getProduct().getVariantList()!=null && shoppingCartItem.getProduct().getVariantList().size()>0){
                    jItem.put("price", shoppingCartItem.getProduct().getVariantList().get(shoppingCartItem.getVariantIndex()).getPrice());
                }else{
                    jItem.put("price", 0);
                }

                lineItems.put(jItem);
            }

            jOrder.put("line_items", lineItems);

            // Customer and shipping data come from static CheckoutHelper getters, while totals
            // come from the instance created above.
            CustomerInfo customer = CheckoutHelper.getCustomerInfo();
            JSONObject jCustomer = new JSONObject();
            jCustomer.put("first_name", customer.getFirstName());
            jCustomer.put("last_name", customer.getLastName());
            jCustomer.put("email", customer.getEmail());
            jOrder.put("customer", jCustomer);

            ShippingAddressInfo shippingAddress = CheckoutHelper.getShippingAddress();
            JSONObject jShippingAddres = new JSONObject();


            jShippingAddres.put("first_name", shippingAddress.getFirstName());
            jShippingAddres.put("last_name", shippingAddress.getLastName());
            jShippingAddres.put("address1", shippingAddress.getAddress1());
            jShippingAddres.put("phone", shippingAddress.getPhone());
            jShippingAddres.put("city", shippingAddress.getCity());
            jShippingAddres.put("province", shippingAddress.getProvince());
            jShippingAddres.put("country", shippingAddress.getCountry());
            jShippingAddres.put("zip", shippingAddress.getZip());
            jOrder.put("shipping_address",jShippingAddres);

            jOrder.put("email", customer.getEmail());
            // The order is marked pending while the transaction below is an authorization recorded
            // as success for the full total price.
            jOrder.put("financial_status", "pending");

            CartTotals cartTotals=checkoutHelper.getCartTotals();
            jOrder.put("subtotal_price",cartTotals.getSubtotalPrice());

            jOrder.put("total_discounts",cartTotals.getTotalDiscounts());

            // Line-item total reuses the subtotal, so both fields always carry the same value.
            jOrder.put("total_line_items_price",cartTotals.getSubtotalPrice());

            jOrder.put("total_price", cartTotals.getTotalPrice());



            JSONArray jArray = new JSONArray();

            JSONObject jTransaction = new JSONObject();
            jTransaction.put("kind", "authorization");
            jTransaction.put("status", "success");
            jTransaction.put("amount", cartTotals.getTotalPrice());

            jArray.put(jTransaction);

            jOrder.put("transactions", jArray);

            root.put("order", jOrder);


        } catch (Exception exp) {

            exp.printStackTrace();

            new ErrorReportTask(context, exp, AppConfig.settings.getApp_id(), "",getClass().getSimpleName()).execute();
        }

        return root.toString();
    }
}
