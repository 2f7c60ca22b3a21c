/*
 * Converts Storefront products into the app's ProductModel, returning null for products the caller
 * should skip. toProductModel filters by tag keys and picks an out-of-stock setting from the
 * source screen name. It builds variants with toVariants, then either fills options, images and a
 * Gson JSON copy or drops the product. toVariants, toProductOptions and toImageInfos each walk one
 * Storefront connection or list inside a single try, so an exception ends that list early instead
 * of failing the whole mapping.
 */
package ecommerce.plobalapps.shopify.buy3.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.shopify.buy3.Storefront;

import ecommerce.plobalapps.shopify.AppResources.StringResources;
import ecommerce.plobalapps.shopify.common.Utility;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import plobalapps.android.baselib.model.ImageInfo;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.ProductOptions;
import plobalapps.android.baselib.model.Variant;

public final class ProductMapper {

    /**
     * Returns null when a tag key has no match, or when the screen hides out-of-stock products and
     * no listed variant is available; otherwise returns the filled model.
     */
    public static ProductModel toProductModel(Context context, Storefront.Product shopifyProductFull, String SourceScreenName, ArrayList<String> keyList) {
        ProductModel product = new ProductModel();
        Gson gson = new Gson();
        product.setDescription(shopifyProductFull.getDescription());
        product.setTitle(shopifyProductFull.getTitle());
        product.setVendor(shopifyProductFull.getVendor());
        byte[] bytes = Base64.decode(shopifyProductFull.getId().toString().getBytes(), Base64.DEFAULT);
        String productId = new String(bytes, StandardCharsets.UTF_8);
        if (productId.contains("gid://shopify/Product/")) {
            productId = productId.replace("gid://shopify/Product/", "");
        }

        product.setProduct_id(productId);
        product.setProductHandle(shopifyProductFull.getHandle());
        product.setProductURL(shopifyProductFull.getOnlineStoreUrl());
        if (shopifyProductFull.getCreatedAt() != null) {
            final String createdAtString = shopifyProductFull.getCreatedAt().toString();
            product.setCreated_at(createdAtString);
        }
        if (shopifyProductFull.getUpdatedAt() != null) {
            final String updatedAtString = shopifyProductFull.getUpdatedAt().toString();
            product.setUpdated_at(updatedAtString);
        }
        if (shopifyProductFull.getPublishedAt() != null) {
            final String publishedAtString = shopifyProductFull.getPublishedAt().toString();
            product.setPublished_at(publishedAtString);
        }
        if (shopifyProductFull.getTags() != null && shopifyProductFull.getTags().size() > 0) {
            // Every key must match a tag after the tag is lowercased and its spaces turned to
            // hyphens. For example, "Summer Sale" matches "summer-sale". Each key counts once, at
            // its first matching tag, so every key must match for the count to be reached.
            int productMatchCount = 0;
            List<String> tags = shopifyProductFull.getTags();
            // A null or empty key list turns tag filtering off, so the product is kept whatever
            // its tags.
            if (keyList != null && keyList.size() > 0) {
                for (int i = 0; i < keyList.size(); i++) {
                    for (int j = 0; j < tags.size(); j++) {
                        String str = tags.get(j).toLowerCase().replace(" ", "-");
                        if (str.equalsIgnoreCase(keyList.get(i))) {
                            productMatchCount++;
                            break;
                        }
                    }
                }
                if (productMatchCount != keyList.size()) {
                    return null;
                }
            }
            // Tags are stored as one comma-joined string in their original case, not the
            // lowercased form used for matching.
            product.setTags(TextUtils.join(",", shopifyProductFull.getTags()));
        } else {
            // With no tags, any requested key makes the product fail the filter.
            if (keyList != null && keyList.size() > 0) {
                return null;
            }
        }


        // Stays empty when the screen name is empty or unknown, and then out-of-stock products
        // remain visible by default.
        String showOutOfStockKey = "";
        if (!TextUtils.isEmpty(SourceScreenName)) {
            if (SourceScreenName.equalsIgnoreCase(context.getString(StringResources.source_screen_home))) {
                showOutOfStockKey = context.getString(StringResources.show_out_of_stock_products_home);
            } else if (SourceScreenName.equalsIgnoreCase(context.getString(StringResources.source_screen_search))) {
                showOutOfStockKey = context.getString(StringResources.show_out_of_stock_products_search);
            } else if (SourceScreenName.equalsIgnoreCase(context.getString(StringResources.source_screen_plp))) {
                showOutOfStockKey = context.getString(StringResources.show_out_of_stock_products_plp);
            } else if (SourceScreenName.equalsIgnoreCase(context.getString(StringResources.source_screen_account))) {
                showOutOfStockKey = context.getString(StringResources.show_out_of_stock_products_account);
            }
        }
        boolean showOutOfStockProducts = true;
        if (!TextUtils.isEmpty(showOutOfStockKey)) {
            showOutOfStockProducts = Utility.getInstance(context).showOutOfStockProducts(showOutOfStockKey);
        }

        // When out-of-stock products are hidden, unavailable variants are left out of this list
        // entirely.
        final ArrayList<Variant> variantList = toVariants(shopifyProductFull.getVariants(), null, false, showOutOfStockProducts);
        // Out of stock only when every listed variant has quantityCheck set, which toVariants sets
        // for unavailable variants; an empty list also counts as out of stock.
        boolean isOutOfStock = true;
        for (int i = 0; i < variantList.size(); i++) {
            if (!variantList.get(i).isQuantityCheck()) {
                isOutOfStock = false;
                break;
            }
        }


        // Kept if the screen shows out-of-stock products or at least one listed variant is
        // available.
        if (showOutOfStockProducts || !isOutOfStock) {
            // TO check if to show out of stock products or not
            final ArrayList<ProductOptions> optionList = toProductOptions(shopifyProductFull.getOptions());
            ArrayList<ImageInfo> imageList = toImageInfos(shopifyProductFull.getImages());
            product.setImageInfoList(imageList);
            if (imageList.size() > 0) {
                // The first image doubles as the product's main image.
                product.setImageInfo(imageList.get(0));
            }
            product.setOptionList(optionList);
            product.setIsOutOfStock(isOutOfStock);

            product.setVariantList(variantList);
            // Serialized after every other field is set, so the JSON includes options, images and
            // variants but not the JSON field itself.
            String productJson = gson.toJson(product);
            product.setJsonObject(productJson);
        } else {
            product = null;
        }

        return product;
    }

    /**
     * Builds one Variant per edge, or returns null when the connection has no edges. resetInPrice
     * divides both prices by 100, so 1999 becomes 19.99. Unavailable variants are built but added
     * only when showOutOfStock is true.
     */
    public static ArrayList<Variant> toVariants(Storefront.ProductVariantConnection productVariants, ArrayList<ImageInfo> collectionImages, boolean resetInPrice, boolean showOutOfStock) {
        ArrayList<Variant> variantArrayList = null;
        int count = productVariants.getEdges().size();
        if (count != 0) {
            // An exception on any edge lands in the outer catch, and the method returns the
            // variants built up to that point.
            try {
                variantArrayList = new ArrayList<Variant>(count);
                for (int i = 0; i < count; i++) {
                    final Variant variant = new Variant();
                    ArrayList<ProductOptions> optionsList = new ArrayList<ProductOptions>();
                    Storefront.ProductVariantEdge edge = productVariants.getEdges().get(i);
                    Storefront.ProductVariant shopifyVariantModel = edge.getNode();

                    // Zero stands for no compare-at price and later skips the discount
                    // calculation.
                    float originalPrice = 0.0f;
                    if (shopifyVariantModel.getCompareAtPrice() != null) {
                        originalPrice = shopifyVariantModel.getCompareAtPrice().floatValue();
                    }

                    if (resetInPrice) {
                        originalPrice = originalPrice / 100.0f;
                    }
                    // Uses the same Base64 decoding and prefix stripping as the product id, with
                    // the ProductVariant prefix.
                    byte[] bytes = Base64.decode(shopifyVariantModel.getId().toString().getBytes(), Base64.DEFAULT);
                    String variantId = new String(bytes, StandardCharsets.UTF_8);
                    if (variantId.contains("gid://shopify/ProductVariant/")) {
                        variantId = variantId.replace("gid://shopify/ProductVariant/", "");
                    }

                    float price = shopifyVariantModel.getPrice().floatValue();
                    float variantWeight = 0.0f;
                    String weightUnit = "";

                    // An exception while reading the weight skips the rest of this block,
                    // including the price division when resetInPrice is set.
                    try {
                        if (shopifyVariantModel.getWeight() != null) {
                            variantWeight = shopifyVariantModel.getWeight().floatValue();
                        }
                        if (shopifyVariantModel.getWeightUnit() != null) {
                            weightUnit = shopifyVariantModel.getWeightUnit().toString();
                        }

                        if (resetInPrice) {
                            price = price / 100.0f;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Unlike the product id in toProductModel, this id is kept in its raw
                    // Storefront form without decoding.
                    final String productId = shopifyVariantModel.getProduct().getId().toString();
                    final String sku = shopifyVariantModel.getSku();
                    String variantTitle = "";
                    if (!TextUtils.isEmpty(shopifyVariantModel.getTitle())) {
                        variantTitle = shopifyVariantModel.getTitle();
                    }
                    // The image list is set only when the variant has an image, and it holds at
                    // most that one image.
                    if (shopifyVariantModel.getImage() != null) {
                        // we have an image
                        ArrayList<ImageInfo> imageInfoList = new ArrayList<>();
                        if (!TextUtils.isEmpty(shopifyVariantModel.getImage().getId().toString())) {
                            Storefront.Image shopifyVariantImage = shopifyVariantModel.getImage();
                            ImageInfo imageInfo = new ImageInfo();
                            imageInfo.setSrc(shopifyVariantImage.getSrc());
                            imageInfo.setImageId(shopifyVariantImage.getId().toString());
                            imageInfoList.add(imageInfo);
                        }
                        variant.setImageInfoArrayList(imageInfoList);
                    }

                    for (int j = 0; j < shopifyVariantModel.getSelectedOptions().size(); j++) {
                        Storefront.SelectedOption options = shopifyVariantModel.getSelectedOptions().get(j);
                        ProductOptions productOptions = new ProductOptions();
                        // Selected options carry only their name here; position is fixed at 0 and
                        // no values are copied.
                        productOptions.setPosition(0);
                        productOptions.setName(options.getName());

                        optionsList.add(productOptions);
                    }
                    variant.setOptionList(optionsList);
                    variant.setProduct_id(productId);
                    // Position is the edge index, so it keeps counting over variants that are left
                    // out of the list below.
                    variant.setPosition(i);
                    variant.setSku(sku);
                    variant.setTitle(variantTitle);
                    variant.setWeight_unit(weightUnit);
                    variant.setWeight(variantWeight);
                    variant.setVariants_Id(variantId);
                    // quantityCheck is true for unavailable variants, and quantity is always 0.
                    variant.setQuantityCheck(!shopifyVariantModel.getAvailable());
                    variant.setQuantity(0);
                    variant.setOriginal_price(originalPrice);
                    variant.setPrice(price);
                    if (originalPrice != 0) {
                        // The discount is a percentage of the compare-at price: a compare-at of 50
                        // and a price of 40 give (50-40)*100/50 = 20.
                        float discount = (originalPrice - price) * 100 / originalPrice;
                        variant.setTotal_discount(discount);
                    }

                    if (showOutOfStock || shopifyVariantModel.getAvailable()) {
                        variantArrayList.add(variant);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return variantArrayList;
    }

    /**
     * Maps product options with each position set to its list index; returns null when the list is
     * empty.
     */
    private static ArrayList<ProductOptions> toProductOptions(List<Storefront.ProductOption> productOptions) {
        ArrayList<ProductOptions> optionsList = null;
        int count = productOptions.size();
        if (count != 0) {
            try {
                optionsList = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    final Storefront.ProductOption option = productOptions.get(i);
                    ProductOptions productOptions1 = new ProductOptions();
                    String idString = option.getId().toString();
                    String nameString = option.getName();
                    // The values are copied into a new list, so later changes to the model's list
                    // don't touch the Storefront object.
                    ArrayList valuesList = new ArrayList<>(option.getValues());
                    productOptions1.setOptions_id(idString);
                    productOptions1.setName(nameString);
                    productOptions1.setPosition(i);
                    productOptions1.setValues(valuesList);
                    optionsList.add(productOptions1);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return optionsList;
    }

    /**
     * Unlike the other mappers, this returns an empty list rather than null when the edge list is
     * null or empty.
     */
    private static ArrayList<ImageInfo> toImageInfos(Storefront.ImageConnection productImages) {
        int count = 0;
        if (productImages.getEdges() != null) {
            count = productImages.getEdges().size();
        }
        ArrayList<ImageInfo> imagelist = new ArrayList<ImageInfo>(count);
        if (count != 0) {
            try {
                for (int i = 0; i < count; i++) {
                    final Storefront.Image image = productImages.getEdges().get(i).getNode();
                    ImageInfo pImage = new ImageInfo();
                    pImage.setImageId(image.getId().toString());
                    pImage.setSrc(image.getSrc());
                    imagelist.add(pImage);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        return imagelist;
    }

}
