// Stand-in for the Shopify Buy SDK v2 Callback (not served): BuyClient answers through it on the main thread.
package com.shopify.buy.dataprovider;

public interface Callback<T> {

    void success(T body);

    void failure(BuyClientError error);
}
