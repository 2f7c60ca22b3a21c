// Stand-in for the Shopify Buy SDK v2 model class of this name (not served); plain fields that Gson maps to the store server's snake_case JSON.
package com.shopify.buy.model;

/** A collection listing of BuyClient.getCollections; nothing reads its fields. */
public class Collection {
}
