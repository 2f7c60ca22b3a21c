/*
 * Wraps a BuyClient and a GraphClient for store API calls and keeps the current checkout, payment
 * token and customer between calls. getInstance creates the single instance with the first context
 * it receives. initializeBuyClient has to run before any other call, because both clients stay
 * null until it builds them from the shop settings and any customer token saved in
 * SharedPreferences. Checkout work runs in order: createCheckout stores a checkout, then rate,
 * discount and gift card calls update it, then storeCreditCard saves a payment token and
 * completeCheckout sends both. Most checkout calls go through wrapCheckoutCallback, which swaps in
 * the server's copy before the caller sees it.
 */
package ecommerce.plobalapps.shopify.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.gson.Gson;
import com.shopify.buy.BuildConfig;
import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.dataprovider.BuyClientBuilder;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Address;
import com.shopify.buy.model.Cart;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.Collection;
import com.shopify.buy.model.CreditCard;
import com.shopify.buy.model.Customer;
import com.shopify.buy.model.CustomerToken;
import com.shopify.buy.model.LineItem;
import com.shopify.buy.model.Order;
import com.shopify.buy.model.PaymentToken;
import com.shopify.buy.model.Product;
import com.shopify.buy.model.ShippingRate;
import com.shopify.buy.model.Shop;
import com.shopify.buy.utils.AndroidPayHelper;
import com.shopify.buy3.GraphClient;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import plobalapps.android.baselib.utils.AppConfig;

public class SDKUtility {

    public static final int ERROR_TYPE_DEFAULT = -4000;

    /**
     * The customer and both clients are static and shared for the life of the process, while the
     * checkout, wallet and payment token are fields of the single instance.
     */
    private static Customer customer;
    private static GraphClient graphClient;
    private static BuyClient buyClient;

    private Checkout checkout;
    private Shop shop;
    private MaskedWallet maskedWallet;
    private PaymentToken paymentToken;
    public static Cart cart;



    public static BuyClient getBuyClient() {
        return buyClient;
    }
    public static Customer getCustomer() {
        return customer;
    }
    public static void setCustomer(Customer fetchedCustomer) {
        customer = fetchedCustomer;
    }

    private SDKUtility() {
    }

    private static SDKUtility instance;
    private static Context myContext;

    /**
     * The context is kept only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static SDKUtility getInstance(Context context) {

        if(instance == null) {

            myContext = context;
            instance = new SDKUtility();
        }


        return instance;
    }

    /**
     * Rebuilds both clients from the current settings each time it runs, replacing any earlier
     * ones, so a customer token saved later is only used after another call.
     */
    public void initializeBuyClient(){

        Utility utility = Utility.getInstance(myContext);
        String shopDomain = utility.getShop_url();
        String apiKey = utility.getApp_api_key();
        String appId = myContext.getPackageName();
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        SharedPreferences sharedPreferences = myContext.getSharedPreferences("user_basic_details", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // A non-empty stored JSON token selects the branch that builds the client with that token;
        // an empty or missing value builds it without one.
        String customerTokenStr = sharedPreferences.getString("CUSTOMERTOKEN","");
        if (!TextUtils.isEmpty(customerTokenStr)) {
            CustomerToken customerToken = gson.fromJson(customerTokenStr, CustomerToken.class);
            // The retry policy allows up to 3 retries, starting at 200 ms and growing by a factor
            // of 1.5, i.e. waits of about 200, 300 and 450 ms.
            buyClient = new BuyClientBuilder()
                    .customerToken(customerToken)
                    .shopDomain(shopDomain)
                    .apiKey(utility.get_Sdk_api_key())
                    .appId(utility.get_Sdk_App_ID())
                    .applicationName(appId)
                    .networkRequestRetryPolicy(3, TimeUnit.MILLISECONDS.toMillis(200), 1.5f)
                    .build();
            String customerObject = sharedPreferences.getString("CUSTOMEROBJECT", "");
            // Restores the customer from its saved JSON only when none is in memory, so a customer
            // already set this session is not replaced by the stored copy.
            if (getCustomer() == null && !TextUtils.isEmpty(customerObject)) {
                Customer mCustomer = gson.fromJson(customerObject, Customer.class);
                setCustomer(mCustomer);
            }
        } else {
            buyClient = new BuyClientBuilder()
                    .shopDomain(shopDomain)
                    .apiKey(utility.get_Sdk_api_key())
                    .appId(utility.get_Sdk_App_ID())
                    .applicationName(appId)
                    .networkRequestRetryPolicy(3, TimeUnit.MILLISECONDS.toMillis(200), 1.5f)
                    .build();
        }
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(BuildConfig.OKHTTP_LOG_LEVEL);

        OkHttpClient okHttpClient = new OkHttpClient.Builder().addNetworkInterceptor(interceptor).build();
        // Separate GraphQL client that uses the SDK API key as its access token. It has a 10 *
        // 1024 * 1024 = 10,485,760 byte HTTP cache in the app cache directory and an interceptor
        // whose log level comes from the SDK build config.
        graphClient = GraphClient.builder(myContext)
                .shopDomain(shopDomain)
                .accessToken(utility.get_Sdk_api_key())
                .httpClient(okHttpClient)
                .httpCache(myContext.getCacheDir(), 10 * 1024 * 1024)
                .build();
    }

    /**
     * Drops only the in-memory customer; the JSON saved under CUSTOMEROBJECT is untouched, so the
     * next initializeBuyClient restores it while a token is still stored.
     */
    public void clearCustomer()
    {
        customer = null;
    }
    public void getCollections(Callback<List<Collection>> callback) {
        // Requests page 1 only, so collections past the first page are not returned.
        buyClient.getCollections(1, callback);
    }

    public void getAddresses(Callback<List<Address>> callback) {
        buyClient.getAddresses(callback);
    }

    public void createAddresses(Address address, Callback<Address> callback) {
        buyClient.createAddress(address, callback);
    }

    public static GraphClient graphClient() {
        return graphClient;
    }

    public void getOrders(Callback<List<Order>> callback) {
        buyClient.getOrders(callback);
    }

    public void fetchCustomer(Callback<Customer> callback) {
        buyClient.getCustomer(callback);
    }

    public void updateAddress(Address address, Callback<Address> callback) {
        buyClient.updateAddress(address, callback);
    }

    public void deleteAddress(Long addressId, Callback<Void> callback) {
        buyClient.deleteAddress(addressId, callback);
    }

    /**
     * Fetches one page per request and recurses with the next page number until a page comes back
     * empty, then reports the accumulated list; allProducts is filled in place. With pages of 50
     * and 20 products and an empty third page, three requests run and success receives 70
     * products. A failure on any page ends the chain with that error, leaving earlier pages in
     * allProducts.
     */
    public void getAllProducts(final int page, final List<Product> allProducts, final Callback<List<Product>> callback) {
        buyClient.getProducts(page, new Callback<List<Product>>() {
            @Override
            public void success(List<Product> products) {
                if (products.size() > 0) {
                    allProducts.addAll(products);
                    getAllProducts(page + 1, allProducts, callback);
                } else {
                    callback.success(allProducts);
                }
            }

            @Override
            public void failure(BuyClientError error) {
                callback.failure(error);
            }
        });
    }

    public void getProducts(Long collectionId, Callback<List<Product>> callback) {
        // Only page 1 of the collection is requested.
        buyClient.getProducts(1, collectionId, null, null, callback);
    }

    public void getProduct(Long productId, Callback<Product> callback) {
        buyClient.getProduct(productId, callback);
    }

    public void getProducts(List<Long> productsId, Callback<List<Product>> callback) {

        buyClient.getProducts(productsId, callback);
    }

    /**
     * Replaces the stored checkout. The logged-in customer's email is used when there is one, and
     * the shipping address doubles as the billing address.
     */
    public void createCheckout(Cart cart, Address shippingAddress, Callback<Checkout> callback) {
        checkout = new Checkout(cart);
        if(customer != null) {
            checkout.setEmail(customer.getEmail());
        }
        if(shippingAddress != null) {
            checkout.setShippingAddress(shippingAddress);
            checkout.setBillingAddress(shippingAddress);
        }
        buyClient.createCheckout(checkout, wrapCheckoutCallback(callback));
    }

    /**
     * A logged-in customer's email takes precedence; the email argument is used only when no
     * customer is set.
     */
    public void createCheckout(Cart cart, Address shippingAddress,String email, Callback<Checkout> callback) {
        checkout = new Checkout(cart);
        if(customer != null) {
            checkout.setEmail(customer.getEmail());
        }else
        {
            checkout.setEmail(email);
        }
        if(shippingAddress != null) {
            checkout.setShippingAddress(shippingAddress);
            checkout.setBillingAddress(shippingAddress);
        }
        buyClient.createCheckout(checkout, wrapCheckoutCallback(callback));
    }


    /**
     * Builds a web cart URL from the stored checkout, so a checkout has to exist. The line items
     * become one path segment, then the email and shipping address become checkout[...] query
     * parameters.
     */
    public String getCartPermalink() {
        Uri.Builder permalinkBuilder = new Uri.Builder();
        permalinkBuilder.scheme("http")
                .authority(buyClient.getShopDomain())
                .appendPath("cart");

        // Combine the variant id with quantities to create a string like "232:2,30:4,38:1"
        String cartString = "";
        // The separator starts empty and becomes a comma after the first item, so the list has no
        // leading comma.
        String separator = "";
        for (LineItem lineItem : checkout.getLineItems()) {
            cartString += separator;
            cartString += Long.toString(lineItem.getVariantId()) + ":" + Long.toString(lineItem.getQuantity());
            separator = ",";
        }
        permalinkBuilder.appendPath(cartString);

        // Associate the mobile_app channel with the cart
        permalinkBuilder.appendQueryParameter("channel", "mobile_app");

        // Add the checkout's own customer information to the checkout
        if (!TextUtils.isEmpty(checkout.getEmail())) {
            permalinkBuilder.appendQueryParameter("checkout[email]", checkout.getEmail());
        }

        Address address = checkout.getShippingAddress();
        // Address parameters are added only when the checkout has a shipping address.
        if (address != null) {
            permalinkBuilder.appendQueryParameter("checkout[shipping_address][address1]", address.getAddress1());
            permalinkBuilder.appendQueryParameter("checkout[shipping_address][city]", address.getCity());
            permalinkBuilder.appendQueryParameter("checkout[shipping_address][company]", address.getCompany());
            permalinkBuilder.appendQueryParameter("checkout[shipping_address][first_name]", address.getFirstName());
            permalinkBuilder.appendQueryParameter("checkout[shipping_address][last_name]", address.getLastName());
            permalinkBuilder.appendQueryParameter("checkout[shipping_address][phone]", address.getPhone());

            permalinkBuilder.appendQueryParameter("checkout[shipping_address][country]", address.getCountry());
            permalinkBuilder.appendQueryParameter("checkout[shipping_address][province]", address.getProvince());
            permalinkBuilder.appendQueryParameter("checkout[shipping_address][zip]", address.getZip());
        }

        return permalinkBuilder.build().toString();
    }

    public void updateCheckout(Checkout checkout, Callback<Checkout> callback) {
        buyClient.updateCheckout(checkout, wrapCheckoutCallback(callback));
    }

    /**
     * Sends a new checkout that carries only the given checkout's token, so none of its addresses
     * or other fields are part of the update; the result still replaces the stored checkout
     * through the wrapper.
     */
    public void updateCheckout(Checkout checkout, MaskedWallet maskedWallet, Callback<Checkout> callback) {
        Checkout sanitizedCheckoutWithNoAddresses = new Checkout(checkout.getToken());
        updateCheckout(sanitizedCheckoutWithNoAddresses, callback);
    }
    public Checkout getCheckout()
    {
        return checkout;
    }

    public void setCheckout(Checkout checkout)
    {
        this.checkout = checkout;
    }

    public void getBuyCheckout(String token,Callback<Checkout> callback)
    {
        buyClient.getCheckout(token, callback);
    }
    public void clearCheckOut()
    {
        checkout = null;
    }
    public Shop getShop()
    {
        return shop;
    }
    public MaskedWallet getMaskedWallet()
    {
        return this.maskedWallet;
    }

    public void setMaskedWallet(MaskedWallet maskedWallet)
    {
        this.maskedWallet = maskedWallet;
    }

    public void getShippingRates(Callback<List<ShippingRate>> callback) {
        // Uses the stored checkout's token, so createCheckout has to have succeeded first.
        buyClient.getShippingRates(checkout.getToken(), callback);
    }

    public void setShippingRate(ShippingRate shippingRate, Callback<Checkout> callback) {
        // Changes the stored checkout in place before sending it, so the stored copy holds the
        // rate even if the update fails.
        checkout.setShippingRate(shippingRate);
        buyClient.updateCheckout(checkout, wrapCheckoutCallback(callback));
    }

    public void setDiscountCode(String discountCode, Callback<Checkout> callback) {
        // The chosen shipping rate goes with the update, so the checkout keeps it.
        checkout.setDiscountCode(discountCode);
        buyClient.updateCheckout(checkout, wrapCheckoutCallback(callback));
    }

    public void addGiftCard(String giftCard, Callback<Checkout> callback) {
        // Applies to the stored checkout, while removeGiftCard works on the checkout passed in.
        buyClient.applyGiftCard(giftCard, checkout, wrapCheckoutCallback(callback));
    }

    public void removeGiftCard(Long id, Checkout checkout, Callback<Checkout> callback) {
        buyClient.removeGiftCard(id, checkout, wrapCheckoutCallback(callback));
    }

    public void storeCreditCard(CreditCard creditCard, final Callback<PaymentToken> callback) {
        // The token is kept on success because completeCheckout(Callback) sends it, so this call
        // has to come first.
        buyClient.storeCreditCard(creditCard, checkout, new Callback<PaymentToken>() {
            @Override
            public void success(PaymentToken paymentToken) {
                SDKUtility.this.paymentToken = paymentToken;
                callback.success(paymentToken);
            }

            @Override
            public void failure(BuyClientError error) {
                callback.failure(error);
            }
        });
    }

    public void completeCheckout(Callback<Checkout> callback) {
        buyClient.completeCheckout(paymentToken, checkout.getToken(), wrapCheckoutCallback(callback));
    }

    public void completeCheckout(FullWallet fullWallet, Callback<Checkout> callback) {
        // Builds the payment token from the wallet using the Android Pay key in AppConfig
        // settings, replacing any token from storeCreditCard.
        paymentToken = AndroidPayHelper.createAndroidPayPaymentToken(fullWallet, AppConfig.settings.getAndroid_pay_key());
        buyClient.completeCheckout(paymentToken, checkout.getToken(), wrapCheckoutCallback(callback));
    }

    /**
     * Puts the server's checkout into the stored field before notifying the caller, so later calls
     * such as getShippingRates and getCartPermalink use the latest token and line items. On
     * failure the stored checkout stays as it was.
     */
    private Callback<Checkout> wrapCheckoutCallback(final Callback<Checkout> callback) {
        return new Callback<Checkout>() {
            @Override
            public void success(Checkout updatedCheckout) {
                checkout = updatedCheckout;
                callback.success(checkout);
            }

            @Override
            public void failure(BuyClientError error) {
                callback.failure(error);
            }
        };
    }
}
