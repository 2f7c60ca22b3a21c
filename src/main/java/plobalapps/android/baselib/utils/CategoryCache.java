package plobalapps.android.baselib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.clevertap.android.sdk.CleverTapAPI;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.shopify.buy.model.Address;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import plobalapps.android.baselib.model.BannerModel;
import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.model.OrderDetailsItemModel;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.model.WishListItem;

/**
 * The state that the request handlers write and the screens read: the category menu with its
 * collection pages and paging flags, the banners, the customer's addresses, the cart, the
 * wishlist and the order summary. The categories and the wishlist are kept on the device too.
 */
public class CategoryCache {
    /**
     * One cache for the process; its fields and the static ones are shared by every caller.
     */
    private static final CategoryCache instance = new CategoryCache();
    private static Context context;
    private static final Gson gson = new Gson();

    // The category menu: the list shown, the latest batch delivered and the pending updates.
    private static final ArrayList<CategoryModel> categoryList = new ArrayList<>();
    private static ArrayList<CategoryModel> latestCategories = new ArrayList<>();
    private static final ArrayList<CategoryModel> newUpdates = new ArrayList<>();
    private static boolean newUpdatesAvailable;
    private static String newUpdatesFrom = "";
    // Custom and smart collections loaded so far, page by page.
    private static final ArrayList<CategoryModel> customCollections = new ArrayList<>();
    private static final ArrayList<CategoryModel> smartCollections = new ArrayList<>();
    private static ArrayList<BannerModel> banners = new ArrayList<>();
    private static ArrayList<BannerModel> promoBanners = new ArrayList<>();

    public static boolean categoriesFetched;
    public static boolean collectionsFetched;
    public static boolean customCollectionsFetched;
    public static boolean customCollectionsFinished;
    public static boolean customCollectionsMode;
    public static boolean smartCollectionsFetched;
    public static boolean noMorePages;
    public static boolean loadingInProgress;
    public static boolean categoryListEmpty;
    /**
     * Both page numbers start at 0, and resetCollections sets them back.
     */
    public static int smartPageNo;
    public static int customPageNo;

    private boolean mobileCategoriesEnabled;
    private boolean refreshNeeded;
    private boolean empty;
    private List<Address> addresses = new ArrayList<>();
    private Address address;
    private final ArrayList<ShoppingCartItem> cartItems = new ArrayList<>();
    private final ArrayList<OrderDetailsItemModel> orderDetailsItems = new ArrayList<>();
    private ArrayList<WishListItem> wishList = new ArrayList<>();

    /** Binds the cache to the app; the first call reads back the saved categories and wishlist. */
    public static synchronized void init(Context ctx) {
        boolean first = context == null;
        // The application context, so the static field never keeps an activity alive.
        context = ctx.getApplicationContext();
        // Only the first init reads the saved state; later calls just rebind the context.
        if (first) {
            SharedPreferences saved = preferences();
            ArrayList<CategoryModel> categories = gson.fromJson(saved.getString("categories", "[]"),
                    new TypeToken<ArrayList<CategoryModel>>() {}.getType());
            // Added into the existing list, so lists already handed out by getCategoryList see the
            // saved menu.
            categoryList.addAll(categories);
            instance.wishList = gson.fromJson(saved.getString("wishlist", "[]"),
                    new TypeToken<ArrayList<WishListItem>>() {}.getType());
        }
    }

    public static CategoryCache getInstance(Context ctx) {
        init(ctx);
        return instance;
    }

    private static SharedPreferences preferences() {
        return context.getSharedPreferences("category_cache", Context.MODE_PRIVATE);
    }

    /** Drops the banners, before a new banner answer is read. */
    public static void reset(Context ctx) {
        init(ctx);
        // New lists rather than clear(), so a list handed in through setBanners or setPromoBanners
        // is not emptied for its other holders.
        banners = new ArrayList<>();
        promoBanners = new ArrayList<>();
    }

    public static CleverTapAPI getCleverTapInstance(Context ctx) {
        return new CleverTapAPI(ctx);
    }

    public static ArrayList<CategoryModel> getCategoryList() {
        // The live list: whatever a caller changes shows up in the cache.
        return categoryList;
    }

    /** The menu's categories become the list shown and the latest batch. */
    public static void setCategories(ArrayList<CategoryModel> categories) {
        // Cleared and refilled rather than replaced, so holders of getCategoryList see the new
        // menu; latestCategories takes the caller's list itself.
        categoryList.clear();
        categoryList.addAll(categories);
        latestCategories = categories;
    }

    public static void saveCategories(ArrayList<CategoryModel> categories) {
        // Only this writes the menu to the device; setCategories alone leaves the saved copy, and
        // so getSavedCategory, unchanged.
        preferences().edit().putString("categories", gson.toJson(categories)).apply();
    }

    /** A page of collections that are new to the cache. */
    public static void setNewCategories(ArrayList<CategoryModel> categories) {
        latestCategories = categories;
    }

    /**
     * The menu category with this id and name as the menu was saved when it loaded, its link in
     * the tags even where a screen has blanked them since; null when the menu has none.
     */
    public static CategoryModel getSavedCategory(String id, String name) {
        // Parsed afresh from the saved JSON on each call, so edits that screens make to the
        // in-memory categories never show here.
        return find(gson.<ArrayList<CategoryModel>>fromJson(preferences().getString("categories", "[]"),
                new TypeToken<ArrayList<CategoryModel>>() {}.getType()), id, name);
    }

    private static CategoryModel find(List<CategoryModel> categories, String id, String name) {
        for (CategoryModel category : categories) {
            // Subcategories are searched first, so a nested match wins over a parent with the same
            // id and name.
            CategoryModel found = category.getSubCategories() == null ? null : find(category.getSubCategories(), id, name);
            // id must not be null; name may be null, and then it matches only a null name.
            if (found == null && id.equals(category.getCategory_id()) && Objects.equals(name, category.getCategory_name()))
                found = category;
            if (found != null)
                return found;
        }
        return null;
    }

    public static ArrayList<CategoryModel> getLatestCategories() {
        return latestCategories;
    }

    public static ArrayList<CategoryModel> getSmartCollections() {
        return smartCollections;
    }

    public static List<CategoryModel> getCustomCollections() {
        return customCollections;
    }

    public static ArrayList<CategoryModel> getNewUpdates() {
        return newUpdates;
    }

    public static boolean hasNewUpdates() {
        return newUpdatesAvailable;
    }

    public static void setNewUpdatesAvailable(boolean available) {
        newUpdatesAvailable = available;
    }

    public static String getNewUpdatesFrom() {
        return newUpdatesFrom;
    }

    public static void setNewUpdatesFrom(String from) {
        newUpdatesFrom = from;
    }

    public static boolean isLoading() {
        return loadingInProgress;
    }

    public static void setLoading(boolean loading) {
        loadingInProgress = loading;
    }

    public static void setBanners(ArrayList<BannerModel> list) {
        banners = list;
    }

    public static void setPromoBanners(ArrayList<BannerModel> list) {
        promoBanners = list;
    }

    public void setMobileCategoriesEnabled(boolean enabled) {
        mobileCategoriesEnabled = enabled;
    }

    /** Mobile categories nest to any depth; the main menu has two levels. */
    public boolean isNLevelCategory() {
        return mobileCategoriesEnabled;
    }

    public void setRefreshNeeded(boolean needed) {
        refreshNeeded = needed;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public boolean isCategoryLoaded() {
        return collectionsFetched;
    }

    public void setSmartCollectionsFetched(boolean fetched) {
        smartCollectionsFetched = fetched;
    }

    /** Set from each smart collection page: true when the page came back empty. */
    public void setLastPage(boolean lastPage) {
        noMorePages = lastPage;
    }

    public boolean isCustomCollectionsComplete() {
        return customCollectionsFetched && customCollectionsFinished;
    }

    public boolean isSmartCollectionsComplete() {
        return smartCollectionsFetched && noMorePages;
    }

    public boolean canLoadMore() {
        // True while either kind has more pages: custom complete but smart fetched without
        // noMorePages still gives true.
        return !isCustomCollectionsComplete() || !isSmartCollectionsComplete();
    }

    /** Starts the categories and both collection kinds over from their first page. */
    public void resetCollections() {
        // Leaves latestCategories, the pending updates, the banners, categoryListEmpty and
        // customCollectionsMode as they are.
        categoriesFetched = collectionsFetched = false;
        customCollectionsFetched = customCollectionsFinished = false;
        smartCollectionsFetched = noMorePages = loadingInProgress = false;
        smartPageNo = customPageNo = 0;
        // Cleared in place so holders of these lists see them empty.
        categoryList.clear();
        customCollections.clear();
        smartCollections.clear();
    }

    public void setAddresses(List<Address> list) {
        addresses = list;
    }

    public List<Address> getAddressList() {
        return addresses;
    }

    /** Drops the address with this id from the customer's addresses. */
    public void remove(Long addressId) {
        // Walks backwards so a removal does not skip the next address; every match is removed, and
        // the list must allow removal.
        for (int i = addresses.size() - 1; i >= 0; i--)
            if (addresses.get(i).getId().equals(addressId))
                addresses.remove(i);
    }

    /** The address chosen for the checkout or the edit. */
    public void setAddress(Address address) {
        this.address = address;
    }

    public Address getAddress() {
        return address;
    }

    public ArrayList<ShoppingCartItem> getCartItems() {
        return cartItems;
    }

    /** The quantity in the cart of the product's variant at that index, 0 when not there. */
    public int getCartQuantity(ProductModel product, int variantIndex) {
        // Returns the first line whose product id and variantIndex match; each cart line needs a
        // product with an id.
        for (ShoppingCartItem item : cartItems)
            if (item.getProduct().getProduct_id().equals(product.getProduct_id()) && item.getVariantIndex() == variantIndex)
                return item.getQuantity();
        return 0;
    }

    public ArrayList<OrderDetailsItemModel> getOrderDetailsItems() {
        return orderDetailsItems;
    }

    public ArrayList<WishListItem> getWishList() {
        return wishList;
    }

    public void saveWishList(ArrayList<WishListItem> list) {
        // The list passed in becomes the cache's own, and apply() writes it in the background.
        wishList = list;
        preferences().edit().putString("wishlist", gson.toJson(list)).apply();
    }

    /** The product's position in the wishlist, -1 when it is not there. */
    public int getWishlistIndex(ProductModel product) {
        // The first wishlist item with the same product id; each item needs a product with an id.
        for (int i = 0; i < wishList.size(); i++)
            if (wishList.get(i).getProduct().getProduct_id().equals(product.getProduct_id()))
                return i;
        return -1;
    }
}
