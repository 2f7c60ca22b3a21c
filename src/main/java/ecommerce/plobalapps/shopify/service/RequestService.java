/*
 * A bound service whose single Messenger hands each incoming Message, on the main thread, to a
 * request class chosen by the Message's what. handleMessage reads the Bundle and replyTo, then
 * builds and starts one request object per message. Those objects send their own answers to
 * replyTo, except for what 18, where this class's reply relays ProductListLoader's result.
 * onCreate loads AppConfig and initialises the Buy client before binding, because the request
 * classes read both. A what with no case is dropped without any reply.
 */
package ecommerce.plobalapps.shopify.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.shopify.buy.model.Address;
import com.shopify.buy.model.ShippingRate;

import ecommerce.plobalapps.shopify.AppResources.StringResources;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.request.AddressConfigHandler;
import ecommerce.plobalapps.shopify.request.AddressHandler;
import ecommerce.plobalapps.shopify.request.AddressListHandler;
import ecommerce.plobalapps.shopify.request.AddressRequestTask;
import ecommerce.plobalapps.shopify.request.BarcodeSearchHandler;
import ecommerce.plobalapps.shopify.request.CapturePaymentRequest;
import ecommerce.plobalapps.shopify.request.CartHandler;
import ecommerce.plobalapps.shopify.request.CartValidator;
import ecommerce.plobalapps.shopify.request.CategoryBannerHandler;
import ecommerce.plobalapps.shopify.request.CategoryLoader;
import ecommerce.plobalapps.shopify.request.CheckoutManager;
import ecommerce.plobalapps.shopify.request.CheckoutRequest;
import ecommerce.plobalapps.shopify.request.CheckoutResultHandler;
import ecommerce.plobalapps.shopify.request.CollectionsHandler;
import ecommerce.plobalapps.shopify.request.CollectionsRequest;
import ecommerce.plobalapps.shopify.request.CountryListLoader;
import ecommerce.plobalapps.shopify.request.CreditCardRequest;
import ecommerce.plobalapps.shopify.request.CustomCollectionHandler;
import ecommerce.plobalapps.shopify.request.CustomerAccountRequest;
import ecommerce.plobalapps.shopify.request.CustomerHandler;
import ecommerce.plobalapps.shopify.request.DiscountHandler;
import ecommerce.plobalapps.shopify.request.DiscountRemoveTask;
import ecommerce.plobalapps.shopify.request.GiftCardHandler;
import ecommerce.plobalapps.shopify.request.GiftCardRemover;
import ecommerce.plobalapps.shopify.request.HomeBannerHandler;
import ecommerce.plobalapps.shopify.request.HomeLayoutHandler;
import ecommerce.plobalapps.shopify.request.LayoutProductsHandler;
import ecommerce.plobalapps.shopify.request.LoginHandler;
import ecommerce.plobalapps.shopify.request.LogoutHandler;
import ecommerce.plobalapps.shopify.request.OrderHandler;
import ecommerce.plobalapps.shopify.request.OrderHistoryHandler;
import ecommerce.plobalapps.shopify.request.PagesHandler;
import ecommerce.plobalapps.shopify.request.PasswordHandler;
import ecommerce.plobalapps.shopify.request.PaymentOptionsHandler;
import ecommerce.plobalapps.shopify.request.PolicyHandler;
import ecommerce.plobalapps.shopify.request.ProductFetchHandler;
import ecommerce.plobalapps.shopify.request.ProductListHandler;
import ecommerce.plobalapps.shopify.request.ProductListLoader;
import ecommerce.plobalapps.shopify.request.RegisterHandler;
import ecommerce.plobalapps.shopify.request.ShippingRateHandler;
import ecommerce.plobalapps.shopify.request.ShopDataHandler;
import ecommerce.plobalapps.shopify.request.SmartCollectionHandler;
import ecommerce.plobalapps.shopify.request.TokenRenewTask;
import ecommerce.plobalapps.shopify.request.WishListFetcher;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import plobalapps.android.baselib.listeners.ResponseListener;
import plobalapps.android.baselib.model.AddressModel;
import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.model.FormModel;
import plobalapps.android.baselib.model.LayoutModel;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.model.WishListItem;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.CategoryCache;
import plobalapps.android.baselib.utils.ErrorReportTask;

/**
 * The bound service the screens send their requests to. Each Message's what (and the Bundle's
 * TAG, and for addresses whether a guest email is given) picks the request class, which is built
 * from the Bundle and started; it replies to the Message's replyTo.
 */
public class RequestService extends Service {

    /**
     * One Messenger serves every client, so all requests share one Handler and queue. Each
     * client's replies go only to the replyTo it sent with the request.
     */
    private final Messenger messenger = new Messenger(new RequestHandler());

    @Override
    public void onCreate() {
        super.onCreate();
        // AppConfig.settings must be loaded before any request runs: the error reports here and in
        // the request classes read the app id from it.
        AppConfig.load(this);
        // Initialised once per service; request classes such as PaymentOptionsHandler call
        // SDKUtility.getBuyClient and expect it ready.
        SDKUtility.getInstance(getApplicationContext()).initializeBuyClient();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients talk to the service only through this Messenger's binder.
        return messenger.getBinder();
    }

    private class RequestHandler extends Handler {

        RequestHandler() {
            // Bound to the main looper, so messages are handled one at a time in arrival order,
            // and request objects start on the main thread.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Every request object gets the application context, not the service itself.
            Context context = getApplicationContext();
            Bundle data = msg.getData();
            // Each request class replies to this Messenger. A Message without replyTo still starts
            // a request, but its answer has nowhere to go.
            Messenger replyTo = msg.replyTo;
            // Defaults to "", so the equalsIgnoreCase checks below never see a null TAG. Some
            // cases still pass the raw TAG or their own default.
            String tag = data.getString("TAG", "");
            switch (msg.what) {
                case 3:
                    // A serialised CategoryModel takes priority. Only when it is missing is the
                    // collection looked up by the Bundle's ID.
                    CategoryModel category = (CategoryModel) data.getSerializable(getString(StringResources.category));
                    if (category != null)
                        new ProductListHandler(replyTo, context, null, data.getString("TAG"), 3, category, data).loadProducts();
                    else
                        new ProductListHandler(replyTo, context, data.getString("ID"), data.getString("TAG"), 3, false, data).loadProducts();
                    break;
                case 4:
                    new CategoryLoader(4, replyTo, context).loadCategories();
                    break;
                case 9:
                    new CartHandler(9, replyTo, context, data).updateCart();
                    break;
                case 10:
                    new CartHandler(10, replyTo, context, data).toggleWishList();
                    break;
                case 11:
                    new PagesHandler(replyTo, context).requestPages();
                    break;
                case 18:
                    // ProductListLoader has no Messenger of its own, so this listener relays its
                    // result as what 18, with the list on success or a failed status on failure.
                    new ProductListLoader(context, data.getString("ID"), data.getString(getString(StringResources.tag_analytics_macro_source_screen), ""), new ResponseListener() {
                        @Override
                        public void onSuccess(Object result) {
                            reply(replyTo, 18, (ArrayList<ProductModel>) ((Map<String, Object>) result).get("list"));
                        }

                        @Override
                        public void onFailure(Object error) {
                            reply(replyTo, 18, null);
                        }
                    }).fetchProducts();
                    break;
                case 19:
                    new CategoryBannerHandler(19, replyTo, context).requestBanners();
                    break;
                case 22:
                    // The config TAG is checked before the guest email, so a config request never
                    // reaches the address tasks.
                    if (tag.equalsIgnoreCase(getString(StringResources.config))) {
                        new AddressConfigHandler(22, replyTo, context).requestConfig();
                        break;
                    }
                    String guestEmail = data.getString(getString(StringResources.guest_email));
                    // With a non-empty guest email, AddressRequestTask runs whatever the TAG. If
                    // the Bundle has no address, a new model carrying only the email is used.
                    if (!TextUtils.isEmpty(guestEmail)) {
                        AddressModel address = (AddressModel) data.getSerializable(getString(StringResources.address_model));
                        if (address == null) {
                            address = new AddressModel();
                            address.setEmail(guestEmail);
                        }
                        new AddressRequestTask(22, replyTo, context, address, tag).run();
                    } else if (tag.equalsIgnoreCase(getString(StringResources.list))) {
                        new AddressListHandler(22, replyTo, context, tag).fetchAddresses();
                    } else {
                        // Any TAG other than list takes the address kept in CategoryCache, not one
                        // from the Bundle.
                        new AddressHandler(22, replyTo, context, CategoryCache.getInstance(context).getAddress(), tag).process();
                    }
                    break;
                case 24:
                    new CountryListLoader(24, replyTo, context, data).requestCountries();
                    break;
                case 26:
                    new PaymentOptionsHandler(26, replyTo, context, data).loadPaymentOptions();
                    break;
                case 34:
                    // A missing send_list reads as false, so the handler then sends the layout
                    // list only when the stored arrangement's version differs.
                    new HomeLayoutHandler(34, replyTo, context, data.getBoolean("send_list")).loadLayouts();
                    break;
                case 35:
                    // Only tag_apply applies a discount. Any other TAG, including an empty one,
                    // removes it.
                    if (tag.equalsIgnoreCase(getString(StringResources.tag_apply)))
                        new DiscountHandler(35, replyTo, context, data).applyToCheckout();
                    else
                        new DiscountRemoveTask(35, replyTo, context, data).removeDiscount();
                    break;
                case 38:
                    new PolicyHandler(replyTo, context).loadPolicies();
                    break;
                case 39:
                    // Each call fetches the next page from the shared custom page counter in
                    // CategoryCache, so repeated 39s walk through the pages.
                    new CustomCollectionHandler(39, replyTo, context).loadNextPage();
                    break;
                case 40:
                    // Smart collections page the same way with their own counter.
                    new SmartCollectionHandler(40, replyTo, context).loadNextPage();
                    break;
                case 43:
                    if (tag.equalsIgnoreCase(getString(StringResources.login))) {
                        // A logged-in checkout passes no address, and the TAG goes where a guest's
                        // email would.
                        new CheckoutManager(43, replyTo, context, null, tag).startCheckout();
                    } else {
                        // A guest checks out with the address from the Bundle, under the guest email.
                        AddressModel address = (AddressModel) data.getSerializable(getString(StringResources.address_model));
                        // toAddress reads the model's fields, so a guest request needs an
                        // address_model in the Bundle.
                        new CheckoutManager(43, replyTo, context, toAddress(address), data.getString(getString(StringResources.guest_email))).startCheckout();
                    }
                    break;
                case 45:
                    if (tag.equalsIgnoreCase(getString(StringResources.tag_apply)))
                        new GiftCardHandler(45, replyTo, context, data).addGiftCard();
                    else
                        new GiftCardRemover(45, replyTo, context, data).removeGiftCard();
                    break;
                case 46:
                    new CreditCardRequest(46, replyTo, context, data).storeCreditCard();
                    break;
                case 47:
                    // A list request hands the whole Bundle to the handler. Any other TAG passes
                    // the chosen ShippingRate from the Bundle.
                    if (tag.equalsIgnoreCase(getString(StringResources.list)))
                        new ShippingRateHandler(47, replyTo, context, tag, data).execute();
                    else
                        new ShippingRateHandler(47, replyTo, context, tag, (ShippingRate) data.getSerializable(getString(StringResources.shipping_rate_model))).execute();
                    break;
                case 48:
                    new OrderHistoryHandler(48, replyTo, context).load();
                    break;
                // The home tab reads the products of both kinds of layout as 55.
                case 55:
                    new LayoutProductsHandler(replyTo, context, (LayoutModel) data.getSerializable("layout_model")).loadCollection(data);
                    break;
                case 56:
                    // Here the layout's id holds comma-separated product ids rather than a
                    // collection id.
                    new LayoutProductsHandler(replyTo, context, (LayoutModel) data.getSerializable("layout_model")).loadProducts();
                    break;
                // The library's other requests. ShopDataHandler (36) and OrderHandler (37) reply
                // with 9 and 4 whatever reaches them: the codes the screens use for the cart and
                // the categories.
                case 1:
                    new CollectionsRequest(1, replyTo, context).fetchCollections();
                    break;
                case 2:
                    new HomeBannerHandler(2, replyTo, context).requestBanners();
                    break;
                case 5:
                    new CapturePaymentRequest(replyTo, context).requestCapture();
                    break;
                case 6:
                    new CollectionsHandler(6, replyTo, context).fetchCollections();
                    break;
                case 8:
                    new LoginHandler(8, replyTo, context, data.getString(getString(StringResources.email)), data.getString(getString(StringResources.password))).login();
                    break;
                case 14:
                    new RegisterHandler(14, replyTo, context, (ArrayList<FormModel>) data.getSerializable(getString(StringResources.list))).registerFromForm();
                    break;
                case 21:
                    // A missing TAG is read as "1".
                    new ProductFetchHandler(21, replyTo, context, data.getString("ID"), null, data.getString("TAG", "1"), data, null).loadProducts();
                    break;
                case 27:
                    new LogoutHandler(27, replyTo, context, data.getString(getString(StringResources.tag_analytics_macro_source_screen), "")).logout();
                    break;
                case 28:
                    new PasswordHandler(28, replyTo, context, data.getString(getString(StringResources.email))).recoverPassword();
                    break;
                case 29:
                    new TokenRenewTask(29, replyTo, context).renewIfNeeded();
                    break;
                case 30:
                    new CartValidator(30, replyTo, context, (ArrayList<ShoppingCartItem>) data.getSerializable(getString(StringResources.list))).validateCart();
                    break;
                case 31:
                    new CheckoutRequest(31, replyTo, context).createCheckout();
                    break;
                case 32:
                    try {
                        // The config string is parsed as JSON, with "{}" when it is absent. If
                        // parsing fails, the error is reported and no reply is sent.
                        new CheckoutResultHandler(32, replyTo, context, new JSONObject(data.getString(getString(StringResources.config), "{}"))).start();
                    } catch (JSONException e) {
                        new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
                    }
                    break;
                case 33:
                    new WishListFetcher(33, replyTo, context, (ArrayList<WishListItem>) data.getSerializable(getString(StringResources.list))).fetchWishList();
                    break;
                case 36:
                    new ShopDataHandler(replyTo, context).fetchShopData();
                    break;
                case 37:
                    new OrderHandler(replyTo, context).submitOrder();
                    break;
                case 42:
                    new CustomerAccountRequest(42, replyTo, context).requestCustomerAccount();
                    break;
                case 49:
                    new CustomerHandler(49, replyTo, context).startFetch();
                    break;
                case 57:
                    new BarcodeSearchHandler(57, replyTo, context, data.getString(getString(StringResources.keywords)), data).searchProducts();
                    break;
                // Unknown codes are ignored, and the sender receives no answer.
                default:
                    break;
            }
        }
    }

    /** The products a ProductListLoader found, or a failure when there are none. */
    private void reply(Messenger replyTo, int what, ArrayList<ProductModel> products) {
        // The reply keeps the caller's what, so the screen reads it as the answer to its own
        // request.
        Message message = Message.obtain(null, what);
        Bundle data = new Bundle();
        // A null list is the only failure signal: status false, with a null list under the list
        // key.
        data.putBoolean("REQUEST_STATUS", products != null);
        data.putSerializable(getString(StringResources.list), products);
        message.setData(data);
        try {
            replyTo.send(message);
        } catch (RemoteException e) {
            // The service itself serves as the context for the error report here.
            new ErrorReportTask(this, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    /**
     * Maps the app's address model onto the Buy SDK's Address. The state becomes the province, the
     * pincode the zip, and the mobile the phone; the email is not copied.
     */
    private Address toAddress(AddressModel model) {
        Address address = new Address();
        address.setFirstName(model.getFirst_name());
        address.setLastName(model.getLast_name());
        address.setCompany(model.getCompany());
        address.setAddress1(model.getAddress1());
        address.setAddress2(model.getAddress2());
        address.setCity(model.getCity());
        address.setProvince(model.getState());
        address.setCountry(model.getCountry());
        address.setZip(model.getPincode());
        address.setPhone(model.getMobile());
        return address;
    }
}
